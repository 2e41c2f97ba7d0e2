# Unpacks the AARs that Maven copied to target/dependency, links their resources with the app's through
# Debian's aapt (v1, framework API 29) and compiles R and BuildConfig into target/classes.
import glob, os, re, subprocess, sys, zipfile

os.chdir("target")
packages, res_dirs = [], []
for aar in glob.glob("dependency/*.aar"):
    out = "x/" + os.path.basename(aar)
    zipfile.ZipFile(aar).extractall(out)
    for jar in glob.glob(out + "/classes.jar") + glob.glob(out + "/libs/*.jar"):
        zipfile.ZipFile(jar).extractall("classes")
    if os.path.isdir(out + "/res"):
        packages.append(re.search(r'package="([^"]+)"', open(out + "/AndroidManifest.xml").read())[1])
        res_dirs += ["-S", out + "/res"]
# aapt v1 lacks <id>, "@id/" forward references, formats on android: attributes and
# the framework resources of API 30 and up.
for f in glob.glob("x/*/res/*/*.xml"):
    if re.search(r"-v[3-9]\d\b", f):
        os.remove(f)
        continue
    text = open(f, encoding="utf-8").read().replace('"@id/', '"@+id/').replace("<id name=", '<item type="id" name=')
    open(f, "w", encoding="utf-8").write(re.sub(r'<attr format="[^"]*" (name="android:)', r"<attr \1", text))
# androidx.core names android:lStar (API 31): a small APK gives it its framework id.
os.makedirs("lstar/res/values", exist_ok=True)
open("lstar/AndroidManifest.xml", "w").write('<manifest package="android"/>')
open("lstar/res/values/attrs.xml", "w").write(
    '<resources><public type="attr" name="lStar" id="0x01010647"/><attr name="lStar" format="float"/></resources>')
framework = "/usr/share/android-framework-res/framework-res.apk"
aapt = ["aapt", "package", "-f", "-I", framework]
subprocess.run(aapt + ["-x", "-M", "lstar/AndroidManifest.xml", "-S", "lstar/res", "-F", "lstar.apk"], check=True)
os.makedirs("gen/com/elvirex", exist_ok=True)
subprocess.run(aapt + ["-I", "lstar.apk", "-m", "-J", "gen", "-M", "../src/main/AndroidManifest.xml", "-S",
                       "../src/main/res", *res_dirs, "--auto-add-overlay", "--extra-packages", ":".join(packages),
                       "-A", "../src/main/assets", "-F", "app.apk"], check=True)
open("gen/com/elvirex/BuildConfig.java", "w").write(
    'package com.elvirex;\npublic final class BuildConfig { public static final String VERSION_NAME = "%s"; }\n' % sys.argv[1])
subprocess.run(["javac", "-nowarn", "-d", "classes", *glob.glob("gen/**/*.java", recursive=True)], check=True)
