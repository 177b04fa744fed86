#!/usr/bin/env bash
# Links the app's resources with those of the AAR libraries (copied to target/aar by the
# dependency plugin) using Debian's aapt against framework-res.apk, writes R for the app and for
# each library package, puts every AAR's classes on the class path (target/classes) and writes the
# test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
out=target
framework=/usr/share/android-framework-res/framework-res.apk
# The first commit holds these library R classes; aapt writes no R for them (ids pinned in public.xml).
own_r="androidx.cardview com.felipecsl.quickreturn com.nhaarman.listviewanimations.slh"

rm -rf $out/aar-res $out/aar-x $out/generated-sources/r
mkdir -p $out/aar-res $out/generated-sources/r $out/classes $out/test-classes/com/android/tools
res_args=(-S src/main/res)
packages=()
for file in $out/aar/*.aar; do
  name=$(basename "$file" .aar)
  aar=$out/aar-x/$name
  mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qqo "$aar/classes.jar" -d $out/classes
  for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qqo "$jar" -d $out/classes; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # aapt 1 refuses <id name="x"/> and android:lStar (absent from API 29).
    cp -r "$aar/res" $out/aar-res/$name
    find $out/aar-res/$name -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res_args+=(-S $out/aar-res/$name)
  fi
  case " $own_r " in *" $pkg "*) ;; *) [ -n "$pkg" ] && packages+=("$pkg") ;; esac
done
# public.xml pins attr to 0x03 (the ids of the library R classes above); aapt 1 wants no other type
# before attr, so every other type gets a fixed type id too: one pinned entry per type.
mkdir -p $out/aar-res/zz-pins/values
python3 - "$out/aar-res/zz-pins/values/public-types.xml" "${res_args[@]}" <<'PY'
import os, re, sys, glob
dirs = [a for a in sys.argv[2:] if a != "-S"]
pinned = {}
for t, i in re.findall(r'type="(\w+)"[^>]*id="0x7f(\w\w)', open(os.path.join(dirs[0], "values/public.xml")).read()):
    pinned[t] = int(i, 16)
first = {}
tags = {"string-array": "array", "integer-array": "array", "array": "array", "declare-styleable": None, "eat-comment": None}
for d in dirs:
    for sub in sorted(os.listdir(d)):
        t = sub.split("-")[0]
        for f in sorted(glob.glob(os.path.join(d, sub, "*"))):
            if t != "values":
                first.setdefault(t, os.path.basename(f).split(".")[0])
                continue
            for tag, attrs in re.findall(r"<([\w-]+)((?:\s+[\w:]+=\"[^\"]*\")*)\s*/?>", open(f, encoding="utf-8").read()):
                name = re.search(r'\bname="([^"]*)"', attrs)
                if tag in ("resources", "public", "xliff:g", "skip") or not name or name.group(1).startswith("android:"):
                    continue
                if tag == "item":
                    typ = re.search(r'\btype="([^"]*)"', attrs)
                    if not typ: continue
                    tag = typ.group(1)
                tag = tags.get(tag, tag)
                if tag in ("attr", "style", "enum", "flag") or tag is None: continue
                first.setdefault(tag, name.group(1))
free = (i for i in range(1, 0x40) if i not in pinned.values() and i > pinned["attr"])
with open(sys.argv[1], "w") as out:
    out.write("<resources>\n")
    for t in sorted(first):
        if t not in pinned:
            out.write('  <public type="%s" name="%s" id="0x7f%02x0000"/>\n' % (t, first[t], next(free)))
    out.write("</resources>\n")
PY
res_args+=(-S $out/aar-res/zz-pins)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
  -I $framework -J $out/generated-sources/r --extra-packages "$extra" \
  -F $out/resources.ap_
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$base/$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.zalnolia.callzen.beta
PROPS
