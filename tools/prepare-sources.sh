#!/usr/bin/env bash
# Copies src/main/java to the compile source folder (arg 1), leaving out every file that
# tools/excluded-sources.txt names (one path under src/main/java a line, "# reason" after it).
set -euo pipefail
OUT=${1:?output folder}
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r src/main/java/. "$OUT"/
sed -e 's/#.*//' -e 's/[[:space:]]*$//' tools/excluded-sources.txt | while read -r f; do
  [ -n "$f" ] || continue
  [ -e "src/main/java/$f" ] || { echo "excluded-sources.txt names a missing file: $f" >&2; exit 1; }
  rm -f "$OUT/$f"
done
