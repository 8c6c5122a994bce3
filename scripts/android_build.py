#!/usr/bin/env python3
"""Android steps that Maven has no plugin for: unpacks the AAR dependencies onto the class path,
relocates the two jars that need it, compiles and links the resources with aapt2 and writes the
R classes (app and libraries). Usage: android_build.py <basedir> <framework-res.apk>"""
import os, re, shutil, subprocess, sys, zipfile

base, framework = sys.argv[1], sys.argv[2]
target = os.path.join(base, "target")
aars, unpacked = os.path.join(target, "aars"), os.path.join(target, "aar")
classes, tools = os.path.join(target, "classes"), os.path.join(target, "tools")
aapt_dir, gen = os.path.join(target, "aapt"), os.path.join(target, "generated-sources", "r")
APP_PACKAGE, EXTRA_PACKAGE = "welratec.btrackparent", "com.welratec.btrackparent"
for d in (unpacked, classes, aapt_dir):
    os.makedirs(d, exist_ok=True)
shutil.rmtree(gen, ignore_errors=True)


def jarjar(src, dst, rules):
    rules_file = dst + ".rules"
    with open(rules_file, "w") as f:
        f.write("\n".join(rules) + "\n")
    cp = os.pathsep.join(os.path.join(tools, j) for j in os.listdir(tools) if j.startswith(("jarjar", "asm")))
    subprocess.run(["java", "-cp", cp, "org.pantsbuild.jarjar.Main", "process", rules_file, src, dst], check=True)


def unzip_classes(jar):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if n.endswith(".class") or (not n.endswith("/") and not n.startswith("META-INF/") and "/" in n):
                z.extract(n, classes)
            elif n.startswith("META-INF/services/") and not n.endswith("/") or n.endswith(".kotlin_module"):
                z.extract(n, classes)


# The Kotlin compiler plugin for kotlinx.android.synthetic, made loadable by the plain compiler.
ext = os.path.join(tools, "kotlin-android-extensions-1.7.21.jar")
ext_out = os.path.join(tools, "kotlin-android-extensions-relocated.jar")
if not os.path.exists(ext_out):
    jarjar(ext, ext_out, ["rule org.jetbrains.kotlin.com.intellij.** com.intellij.@1"])

# material-calendarview is built on the support library: point it at the AndroidX classes.
CALENDAR_RULES = [
    "rule android.support.v4.view.BetterViewPager androidx.viewpager.widget.BetterViewPager",
    "rule android.support.v4.view.ViewPager* androidx.viewpager.widget.ViewPager@1",
    "rule android.support.v4.view.PagerAdapter androidx.viewpager.widget.PagerAdapter",
    "rule android.support.v4.util.SparseArrayCompat androidx.collection.SparseArrayCompat",
    "rule android.support.annotation.** androidx.annotation.@1",
]

libraries = []  # (package, R.txt path)
lib_zips = []
for aar in sorted(os.listdir(aars)):
    if not aar.endswith(".aar"):
        continue
    stem = aar[:-4]
    out = os.path.join(unpacked, stem)
    stamp = os.path.join(out, ".done")
    fresh = not os.path.exists(stamp)
    if fresh:
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(aars, aar)) as z:
            z.extractall(out)
    jars = [os.path.join(out, "classes.jar")] if os.path.exists(os.path.join(out, "classes.jar")) else []
    libs = os.path.join(out, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    for jar in jars:
        if "material-calendarview" in stem and jar.endswith("classes.jar"):
            relocated = os.path.join(out, "classes-androidx.jar")
            if not os.path.exists(relocated):
                jarjar(jar, relocated, CALENDAR_RULES)
            jar = relocated
        unzip_classes(jar)
    manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    res = os.path.join(out, "res")
    if os.path.isdir(res) and os.listdir(res):
        zip_path = os.path.join(aapt_dir, stem + ".zip")
        if fresh or not os.path.exists(zip_path):
            subprocess.run(["aapt2", "compile", "--dir", res, "-o", zip_path], check=True)
        lib_zips.append(zip_path)
    r_txt = os.path.join(out, "R.txt")
    if os.path.exists(r_txt) and os.path.getsize(r_txt) and package != "androidx.cardview":
        libraries.append((package, r_txt))
    if fresh:
        open(stamp, "w").close()

# The app's resources; the committed androidx/cardview/R.java fixes the ids of cardview's resources.
app_zip = os.path.join(aapt_dir, "app.zip")
if os.path.exists(app_zip):
    os.remove(app_zip)
subprocess.run(["aapt2", "compile", "--dir", os.path.join(base, "src", "main", "res"), "-o", app_zip], check=True)
stable = os.path.join(aapt_dir, "stable-ids.txt")
with open(os.path.join(base, "src", "main", "java", "androidx", "cardview", "R.java")) as f, open(stable, "w") as out:
    kind = None
    for line in f:
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r"static final int (\w+) = (\d+);", line)
        if m and kind != "styleable":
            out.write("%s:%s/%s = 0x%08x\n" % (APP_PACKAGE, kind, m.group(1), int(m.group(2))))

r_txt = os.path.join(target, "R.txt")
cmd = ["aapt2", "link", "-o", os.path.join(target, "resources.ap_"), "-I", framework,
       "--manifest", os.path.join(base, "src", "main", "AndroidManifest.xml"), "--java", gen,
       "--auto-add-overlay", "--output-text-symbols", r_txt, "--stable-ids", stable,
       "--extra-packages", EXTRA_PACKAGE, "-A", os.path.join(base, "src", "main", "assets")]
for z in lib_zips + [app_zip]:
    cmd += ["-R", z]
subprocess.run(cmd, check=True)

# One small R class per library package, with the final ids.
symbols = {}
for line in open(r_txt):
    parts = line.split(" ", 3)
    symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
done = {APP_PACKAGE, EXTRA_PACKAGE}
for package, lib_r in libraries:
    if package in done:
        continue
    done.add(package)
    by_type = {}
    for line in open(lib_r):
        parts = line.split(" ", 3)
        if len(parts) == 4 and (parts[1], parts[2]) in symbols:
            by_type.setdefault(parts[1], set()).add(parts[2])
    lines = ["package %s;" % package, "", "public final class R {"]
    for kind in sorted(by_type):
        lines.append("    public static final class %s {" % kind)
        for name in sorted(by_type[kind]):
            java_type, value = symbols[(kind, name)]
            lines.append("        public static %s %s = %s;" % ("int[]" if java_type == "int[]" else "int", name, value))
        lines.append("    }")
    lines.append("}")
    path = os.path.join(gen, *package.split("."))
    os.makedirs(path, exist_ok=True)
    with open(os.path.join(path, "R.java"), "w") as f:
        f.write("\n".join(lines) + "\n")
