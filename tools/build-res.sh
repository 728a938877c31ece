#!/usr/bin/env bash
# Builds target/resources.apk with Debian's aapt (aapt1) from src/main/res and the AARs' res/,
# pinning the app's ids to the committed R.java, and compiles the R classes of the library packages.
# Run by Maven (exec-maven-plugin, generate-sources) from the project folder.
# Args: build folder, path of the android-all jar (for the attribute ids newer than API 29).
set -euo pipefail
T=${1:-target}
ANDROID_ALL=${2:?path of the android-all jar}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
RJAVA=src/main/java/com/dorvoro/app/R.java
command -v "$AAPT" >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }

# 0. nothing to do when no input changed since the last run
STAMP=$( (ls "$T"/aar-files; cat "$RJAVA" src/main/AndroidManifest.xml tools/build-res.sh tools/fixres.py tools/genpublic.py;
          find src/main/res $(ls -d src/main/assets 2>/dev/null) -type f | sort | xargs -r cat) | md5sum | cut -d' ' -f1)
if [ -f "$T/res.stamp" ] && [ "$(cat "$T/res.stamp")" = "$STAMP" ] && [ -f "$T/resources.apk" ] && [ -d "$T/classes/androidx/appcompat" ]; then
  echo "resources unchanged"; exit 0
fi

# 1. unpack every AAR (copied by maven-dependency-plugin to $T/aar-files); their classes (META-INF kept:
#    kotlinc needs the *.kotlin_module files) go to target/classes, first on every class path
rm -rf "$T/aar" "$T/aar-res" "$T/public-res" "$T/aapt-r-all" "$T/res.stamp"
mkdir -p "$T/aar" "$T/classes"
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); mkdir -p "$T/aar/$n"; unzip -q -o "$f" -d "$T/aar/$n"
  [ -f "$T/aar/$n/classes.jar" ] && unzip -q -o "$T/aar/$n/classes.jar" -d "$T/classes" -x module-info.class
  for j in "$T/aar/$n"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes" -x module-info.class; done
done

# 2. public framework names of the API level aapt compiles against (API 29 for Debian's framework-res)
if [ ! -s "$T/fw-public.txt" ]; then
  "$AAPT" dump resources "$FW" | grep -E '^\s+spec resource 0x01[0-9a-f]+ android:[a-z-]+/[^:]+: flags=0x4' \
    | sed -E 's/.*android:([a-z-]+)\/([^:]+):.*/\1\/\2/' | sort -u > "$T/fw-public.txt"
fi

# 2b. attrs newer than API 29 (android:lStar, ...): a tiny extra "android" package (id 0x01) carrying them at
#     their real ids, read from android-all's android.R$attr, passed as a second -I
if [ ! -s "$T/android-attrs-extra.apk" ]; then
  rm -rf "$T/android-attrs-extra"; mkdir -p "$T/android-attrs-extra/res/values"
  javap -constants -cp "$ANDROID_ALL" 'android.R$attr' | sed -nE 's/.*static final int ([A-Za-z_0-9]+) = ([0-9]+);.*/\1 \2/p' \
  | python3 -c '
import sys
fw = set(l.strip()[5:] for l in open(sys.argv[1]) if l.startswith("attr/"))
new = sorted((int(v), n) for n, v in (l.split() for l in sys.stdin) if n not in fw and int(v) >> 16 == 0x0101)
fmt = {"lStar": "float"}
d = sys.argv[2]
open(d + "/attrs.xml", "w").write("<resources>\n" + "".join("  <attr name=\"%s\"%s/>\n" % (n, " format=\"%s\"" % fmt[n] if n in fmt else "") for v, n in new) + "</resources>\n")
open(d + "/public.xml", "w").write("<resources>\n" + "".join("  <public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n" % (n, v) for v, n in new) + "</resources>\n")
' "$T/fw-public.txt" "$T/android-attrs-extra/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$T/android-attrs-extra/AndroidManifest.xml"
  "$AAPT" package -f -x -M "$T/android-attrs-extra/AndroidManifest.xml" -S "$T/android-attrs-extra/res" -F "$T/android-attrs-extra.apk"
  sed -n 's/.*<attr name="\([^"]*\)".*/attr\/\1/p' "$T/android-attrs-extra/res/values/attrs.xml" >> "$T/fw-public.txt"
fi

# 3. library res dirs: material, appcompat first (first -S wins in aapt1), then the rest; patch aapt2-isms
ORDER=$(ls -d "$T"/aar/material-* "$T"/aar/appcompat-[0-9]* 2>/dev/null; ls -d "$T"/aar/* | grep -v -e '/material-' -e '/appcompat-[0-9]')
python3 tools/fixres.py "$T/fw-public.txt" "$T/aar-res" $ORDER > "$T/aar-res-dirs.txt" 2>"$T/fixres.log"

# 4. public.xml (+ ids) from the committed R.java for every resource the app and the libraries define
python3 tools/genpublic.py "$RJAVA" "$T/public-res/values/public.xml" src/main/res $(cat "$T/aar-res-dirs.txt")

# 5. extra packages = every AAR whose R.txt is not empty (their classes read <pkg>.R at run time)
EXTRA=$(for d in "$T"/aar/*; do [ -s "$d/R.txt" ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1; done | sort -u | paste -sd: -)

SDIRS=(-S "$T/public-res" -S src/main/res)
while read -r d; do SDIRS+=(-S "$d"); done < "$T/aar-res-dirs.txt"
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
mkdir -p "$T/aapt-r-all"
"$AAPT" package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${SDIRS[@]}" "${ASSETS[@]}" \
  -I "$FW" -I "$T/android-attrs-extra.apk" --extra-packages "$EXTRA" \
  -F "$T/resources.apk" -J "$T/aapt-r-all" 2>&1 | grep -v -e 'entry count inconsistent' -e 'is beyond type entryCount' || true
[ -f "$T/resources.apk" ] && [ "$T/resources.apk" -nt "$T/aar-res-dirs.txt" ] || { echo "aapt failed" >&2; exit 1; }

# 6. keep the committed app R.java; check it agrees with what aapt assigned
python3 - "$RJAVA" "$T/aapt-r-all/com/dorvoro/app/R.java" <<'PY'
import re, sys
def load(p):
    cur=None; d={}
    for l in open(p, encoding='utf-8'):
        m=re.match(r'\s*public static final class (\w+)', l)
        if m: cur=m.group(1); continue
        m=re.match(r'\s*public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', l)
        if m and cur: d[(cur,m.group(1))]=int(m.group(2),0)
    return d
c, g = load(sys.argv[1]), load(sys.argv[2])
bad=[(k,hex(c[k]),hex(g[k])) for k in c if k in g and c[k]!=g[k]]
print('R.java check: %d committed ids present in the apk, %d differ' % (len([k for k in c if k in g]), len(bad)))
for b in bad[:20]: print('  MISMATCH', b)
sys.exit(1 if bad else 0)
PY

# 7. the library R classes (final ids of this apk), compiled straight into target/classes
find "$T/aapt-r-all" -name R.java ! -path '*/com/dorvoro/app/R.java' > "$T/lib-r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/lib-r-sources.txt"
echo "$STAMP" > "$T/res.stamp"
echo "resources.apk: $(stat -c %s "$T/resources.apk") bytes; library R packages: $EXTRA"
