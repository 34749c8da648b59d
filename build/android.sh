#!/usr/bin/env bash
# Puts the androidx AARs on the class paths and makes R with Debian's aapt.
# Run by exec-maven-plugin in generate-sources; $1 is the build directory (target).
# - each AAR's classes.jar and libs/*.jar are unpacked into target/classes (test AARs: target/test-classes)
# - one aapt run over the app's and the AARs' resources gives target/resources.ap_ and every R.java
# - the R classes are compiled into target/classes; Robolectric finds the apk via test_config.properties
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$1
work=$target/android
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/tmp"

unpack() { # $1 = folder of AARs, $2 = classes folder
  local aar name dir
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/aar/$name
    [ -f "$dir/.done" ] && continue
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    rm -f "$2/META-INF/MANIFEST.MF"
    touch "$dir/.done"
  done
}
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"

# Resources of the main AARs, with the two fixes this aapt needs.
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir=$work/aar/$(basename "$aar" .aar)
  if [ -d "$dir/res" ]; then
    fixed=$work/res/$(basename "$dir")
    if [ ! -d "$fixed" ]; then
      mkdir -p "$fixed"; cp -r "$dir/res/." "$fixed/"
      find "$fixed" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    fi
    res_args+=(-S "$fixed")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

gen=$work/r
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
# This aapt's framework predates android:dataExtractionRules (API 31); Robolectric reads the full manifest.
sed 's#android:dataExtractionRules="[^"]*"##' "$root/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$work/AndroidManifest.xml" -I "$framework" \
  -S "$root/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"

# This aapt leaves out android:lStar, which androidx.core reads as ColorStateListItem_android_lStar.
find "$gen" -name R.java -exec sed -i -E \
  's#^(.*)public static( final)? int ColorStateListItem_lStar=([^;]*);#&\n\1public static\2 int ColorStateListItem_android_lStar=\3;#' {} +
find "$gen" -name R.java > "$work/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$target/classes" @"$work/r-sources.txt"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=kr.evberix.app
EOF
