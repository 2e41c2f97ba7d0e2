/*
 * Declares StateHolder, a class with no members or behavior.
 */
package com.elvirex

class StateHolder
