#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR that the pom copied (classes.jar and
# libs/*.jar into the classes folder, test-only ones into test-classes), then compiles the res/
# of the app and of its AARs with aapt2 and links them into R.java and a resources .ap_ against
# Debian's framework-res.apk. Arguments: the build folder, the framework-res.apk.
set -euo pipefail
out=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
x=$out/aar/unpacked
flat=$out/res-flat
rm -rf "$flat" "$out/generated-sources/r"
mkdir -p "$x" "$flat" "$out/classes" "$out/test-classes" "$out/generated-sources/r"
packages=()
for aar in "$out"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$x/$name
  main=false
  [ -f "$out/aar/main/$name.aar" ] && main=true
  if [ ! -f "$dir/.unpacked" ]; then
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    dest=$out/test-classes
    $main && dest=$out/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    # framework-res.apk is API 29 and lacks android:lStar, which androidx.core refers to.
    if [ -f "$dir/res/values/values.xml" ] && grep -q 'android:lStar' "$dir/res/values/values.xml"; then
      sed -i 's/android:lStar/lStar/g' "$dir/res/values/values.xml"
      grep -q '<attr name="lStar"' "$dir/res/values/values.xml" ||
        sed -i 's|<resources>|<resources><attr format="float" name="lStar"/>|' "$dir/res/values/values.xml"
    fi
    touch "$dir/.unpacked"
  fi
  $main || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$flat/$name.zip"
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir "$base/src/main/res" -o "$flat/app.zip"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
libs=()
for f in "$flat"/*.zip; do
  [ "$f" = "$flat/app.zip" ] || libs+=("$f")
done
aapt2 link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
  --java "$out/generated-sources/r" --extra-packages "$extra" -o "$out/resources.ap_" \
  "${libs[@]}" -R "$flat/app.zip"
