#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes io.privonor.wave.R with Debian's aapt.
# Usage: android.sh main|test TARGET_DIR (run by Maven in generate-sources / generate-test-sources)
set -euo pipefail
kind=$1; target=$2; base=$(cd "$(dirname "$0")/.." && pwd)
classes=$target/classes; [ "$kind" = test ] && classes=$target/test-classes
mkdir -p "$classes" "$target/aar"
for aar in "$target/aars/$kind"/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); dir=$target/aar/$name
  rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  # aapt1 rejects <id name="x"/> in values.xml
  for v in "$dir"/res/values/values.xml; do
    [ -f "$v" ] && sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$v"
  done
done
[ "$kind" = main ] || exit 0
res=(); [ -d "$base/src/main/res" ] && res+=(-S "$base/src/main/res")
[ -d "$base/src/main/assets" ] && res+=(-A "$base/src/main/assets")
for lib in lifecycle-runtime lifecycle-viewmodel savedstate; do
  [ -d "$target/aar/$lib/res" ] && res+=(-S "$target/aar/$lib/res")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --non-constant-id --auto-add-overlay \
  --extra-packages androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/privonor-wave.ap_"
