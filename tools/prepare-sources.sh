#!/usr/bin/env bash
# Copies src/main/java to the compile source folder (arg 1), leaving out every file that
# tools/excluded-sources.txt names (one path under src/main/java a line, "# reason" after it).
# Then moves into the kapt folder (arg 2) what Room's processor needs to see: the database package
# and the api files it imports (excluded files stay out). Both folders are compiled.
# Run from the project folder (target/ is the build folder).
set -euo pipefail
OUT=${1:?output folder}
KAPT=${2:?kapt source folder}
# The app's classes of an earlier build would let a file that needs an excluded one compile.
rm -rf "$OUT" "$KAPT" target/classes/com/dorvoro; mkdir -p "$OUT" "$KAPT"
cp -r src/main/java/. "$OUT"/
sed -e 's/#.*//' -e 's/[[:space:]]*$//' tools/excluded-sources.txt | while read -r f; do
  [ -n "$f" ] || continue
  [ -e "src/main/java/$f" ] || { echo "excluded-sources.txt names a missing file: $f" >&2; exit 1; }
  rm -f "$OUT/$f"
done
for f in database api/Visibility.kt api/AccountStatus.kt api/ModerationState.kt api/ServerHosts.kt; do
  [ -e "$OUT/com/dorvoro/app/$f" ] || continue
  mkdir -p "$KAPT/com/dorvoro/app/$(dirname "$f")"
  mv "$OUT/com/dorvoro/app/$f" "$KAPT/com/dorvoro/app/$f"
done
