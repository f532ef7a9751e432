#!/usr/bin/env python3
"""Maven generate-sources step: puts the AARs' classes where javac and Surefire find them,
compiles src/main/res with the libraries' res by Debian's aapt into target/resources.ap_, and
writes the library R classes that the AAR classes read (the app keeps its hand-written R)."""
import glob, os, re, shutil, subprocess, sys, zipfile

T = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_classes(aar, into):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", name):
                with z.open(name) as jar, zipfile.ZipFile(jar) as j:
                    for e in j.namelist():
                        if e.endswith(".class") and not e.endswith("module-info.class"):
                            j.extract(e, into)


def rewrite(res, out):
    """Copies a library's res, rewritten into what aapt 1 with the Android 10 framework accepts."""
    macros, files = {}, []
    for d in sorted(os.listdir(res)):
        v = re.search(r"-v(\d+)$", d)
        if v and int(v.group(1)) > 29:
            continue
        for f in sorted(os.listdir(os.path.join(res, d))):
            files.append((d, f))
            if d.startswith("values"):
                text = open(os.path.join(res, d, f), encoding="utf-8").read()
                macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    for d, f in files:
        src, dst = os.path.join(res, d, f), os.path.join(out, d, f)
        os.makedirs(os.path.dirname(dst), exist_ok=True)
        if not f.endswith(".xml"):
            shutil.copyfile(src, dst)
            continue
        text = open(src, encoding="utf-8").read()
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        text = re.sub(r'\s*android:lStar="[^"]*"', "", text)
        text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
        if d.startswith("values"):
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
            text = re.sub(r'<attr(?=[^>]*name="android:)([^>]*?)\s+format="[^"]*"', r"<attr\1", text)
        else:
            text = text.replace('"@id/', '"@+id/')
        open(dst, "w", encoding="utf-8").write(text)


def symbols(path):
    """R.txt lines as {(type, name): value}, styleable children as (array, index)."""
    table, last = {}, None
    for line in open(path):
        kind, typ, name, value = line.split(None, 3)
        value = value.strip()
        if kind == "int[]":
            last = name
            table[(typ, name)] = [int(x, 16) for x in re.findall(r"0x[0-9a-fA-F]+", value)]
        elif typ == "styleable":
            table[(typ, name)] = (last, int(value))
        else:
            table[(typ, name)] = int(value, 16)
    return table


def library_r(package, own, merged, out):
    types = {}
    for (typ, name), value in own.items():
        if typ != "styleable":
            if (typ, name) in merged:
                types.setdefault(typ, []).append(f"public static int {name} = 0x{merged[(typ, name)]:08x};")
            continue
        if isinstance(value, list):
            continue
        array, index = value
        lib_id = own[("styleable", array)][index]
        attr_id = lib_id if lib_id >> 24 == 0x01 else merged.get(("attr", name[len(array) + 1:]))
        if attr_id is not None:
            types.setdefault("_children", {}).setdefault(array, []).append((attr_id, name))
    lines = []
    for array, children in sorted(types.pop("_children", {}).items()):
        children.sort()
        ids = ", ".join(f"0x{a:08x}" for a, _ in children)
        lines.append(f"public static int[] {array} = {{ {ids} }};")
        lines += [f"public static int {name} = {i};" for i, (_, name) in enumerate(children)]
    if lines:
        types["styleable"] = lines
    body = "".join(f"  public static final class {typ} {{\n" + "".join(f"    {f}\n" for f in fields) + "  }\n"
                   for typ, fields in sorted(types.items()))
    path = os.path.join(out, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w").write(f"package {package};\n\npublic final class R {{\n{body}}}\n")


def main():
    libs = []
    main_aars = sorted(glob.glob(f"{T}/aar/main/*.aar"))
    for aar in main_aars:
        unpack_classes(aar, f"{T}/classes")
        name = os.path.basename(aar)[:-4]
        lib = f"{T}/aar-res/{name}"
        shutil.rmtree(lib, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            for e in z.namelist():
                if e.startswith("res/") or e in ("R.txt", "AndroidManifest.xml"):
                    z.extract(e, f"{lib}/aar")
        if os.path.isdir(f"{lib}/aar/res"):
            rewrite(f"{lib}/aar/res", f"{lib}/res")
        libs.append(lib)
    main_names = {os.path.basename(a) for a in main_aars}
    for aar in sorted(glob.glob(f"{T}/aar/test/*.aar")):
        if os.path.basename(aar) not in main_names:
            unpack_classes(aar, f"{T}/test-classes")

    gen, syms = f"{T}/generated-sources/r", f"{T}/aapt"
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(syms, exist_ok=True)
    # Attributes newer than the Android 10 framework that aapt 1 links against are left out of its
    # copy of the manifest; Robolectric reads src/main/AndroidManifest.xml itself.
    manifest = open("src/main/AndroidManifest.xml", encoding="utf-8").read()
    os.makedirs(f"{T}/manifest", exist_ok=True)
    open(f"{T}/manifest/AndroidManifest.xml", "w", encoding="utf-8").write(
        re.sub(r'\s*android:(dataExtractionRules|foregroundServiceType)="[^"]*"', "", manifest))
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-crunch", "-M", f"{T}/manifest/AndroidManifest.xml",
           "-I", FRAMEWORK, "-S", "src/main/res"]
    cmd += [a for lib in libs if os.path.isdir(f"{lib}/res") for a in ("-S", f"{lib}/res")]
    cmd += ["-A", "src/main/assets", "-J", syms, "--output-text-symbols", syms, "-F", f"{T}/resources.ap_"]
    subprocess.run(cmd, check=True)

    merged = symbols(f"{syms}/R.txt")
    for lib in libs:
        rtxt = f"{lib}/aar/R.txt"
        if os.path.exists(rtxt) and os.path.getsize(rtxt):
            manifest = open(f"{lib}/aar/AndroidManifest.xml", encoding="utf-8").read()
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            library_r(package, symbols(rtxt), merged, gen)


if __name__ == "__main__":
    sys.exit(main())
