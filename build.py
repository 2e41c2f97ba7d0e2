# Unpacks the AARs that Maven copied to target/aar, links their resources with the app's through
# Debian's aapt (v1, framework API 29), and compiles R and BuildConfig into target/classes.
import glob, os, re, subprocess, sys, zipfile

os.chdir("target")
os.makedirs("gen", exist_ok=True)
packages, res_dirs, macros = [], [], {}
for aar in sorted(glob.glob("aar/*.aar")):
    out = "x/" + os.path.basename(aar)[:-4]
    zipfile.ZipFile(aar).extractall(out)
    for jar in glob.glob(out + "/classes.jar") + glob.glob(out + "/libs/*.jar"):
        zipfile.ZipFile(jar).extractall("classes")
    if os.path.isdir(out + "/res"):
        packages.append(re.search(r'package="([^"]+)"', open(out + "/AndroidManifest.xml").read())[1])
        res_dirs.append(out + "/res")
files = [f for d in res_dirs for f in glob.glob(d + "/*/*.xml")]
for f in files:
    # Folders of API 30 and up name framework resources that API 29 lacks.
    if re.search(r"-v([3-9]\d)\b", f):
        os.remove(f)
        continue
    text = open(f, encoding="utf-8").read()
    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
for f in files:
    if not os.path.exists(f):
        continue
    text = open(f, encoding="utf-8").read()
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    while "@macro/" in text:
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m[1]], text)
    text = re.sub(r"<id name=", '<item type="id" name=', text)
    text = text.replace('"@id/', '"@+id/')
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    text = re.sub(r'<attr (?:format="[^"]*" )?(name="android:\w+")(?: format="[^"]*")?', r"<attr \1", text)
    open(f, "w", encoding="utf-8").write(text)
# androidx.core names android:lStar (API 31): a small APK gives it its framework id.
os.makedirs("lstar/res/values", exist_ok=True)
open("lstar/AndroidManifest.xml", "w").write('<manifest package="android"/>')
open("lstar/res/values/attrs.xml", "w").write(
    '<resources><public type="attr" name="lStar" id="0x01010647"/><attr name="lStar" format="float"/></resources>')


def run(*cmd):
    done = subprocess.run(cmd, capture_output=True, text=True)
    if done.returncode:
        sys.exit(" ".join(cmd) + "\n" + done.stdout + done.stderr)


framework = "/usr/share/android-framework-res/framework-res.apk"
run("aapt", "package", "-f", "-x", "-M", "lstar/AndroidManifest.xml", "-S", "lstar/res", "-I", framework, "-F", "lstar.apk")
run("aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", "gen", "-M", "../src/main/AndroidManifest.xml",
    "-S", "../src/main/res", *[a for d in res_dirs for a in ("-S", d)], "--extra-packages", ":".join(packages),
    "-I", framework, "-I", "lstar.apk", "-A", "../src/main/assets", "-F", "app.apk")
open("gen/com/elvirex/BuildConfig.java", "w").write(
    'package com.elvirex;\npublic final class BuildConfig { public static final String VERSION_NAME = "%s"; }\n' % sys.argv[1])
run("javac", "-nowarn", "-d", "classes", *glob.glob("gen/**/*.java", recursive=True))
