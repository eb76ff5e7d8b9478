#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks every AAR dependency, puts its classes on the
# class path, rewrites its resources for Debian's aapt (Android 10), then runs aapt once to make R for the
# app and every library package, and the resource APK that Robolectric reads.
set -euo pipefail
target=target
aars=$target/aar-files
out=$target/aar
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
resdirs=()
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
      if [[ $name == constraintlayout-* ]]; then
        find "$dir/res" -name 'values*.xml' -print0 | xargs -0 -r sed -i -E \
          -e 's#(<attr[^>]*name="android:[^"]*")[[:space:]]*format="[^"]*"#\1#g' \
          -e 's#<attr[[:space:]]+format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g'
      fi
    fi
    touch "$dir/.done"
  fi
  if [[ $name == monitor-* || $name == espresso-* ]]; then classes=$target/test-classes; else classes=$target/classes; fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
done
# The app's own packages that use R without importing it, or under their own name.
packages+=(se.melroro.common app app.ui app.retailers se.melroro.recipebox com.applovin.sdk com.applovin.mediation)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -A src/main/assets \
  -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/melroro.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(pwd)/$target/melroro.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=se.melroro
PROPS
