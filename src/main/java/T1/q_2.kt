package T1

class q_2
