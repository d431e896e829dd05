#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks each support-library AAR copied to target/aars, puts
# its classes in target/classes, and compiles the app's and the AARs' resources with Debian's
# aapt into R sources (target/generated-sources/r) and target/resources.ap_.
set -e
gen=target/generated-sources/r
mkdir -p "$gen" target/classes
res=(-S src/main/res); pkgs=()
for aar in target/aars/*.aar; do
  d="${aar%.aar}"; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml $([ -d src/main/assets ] && echo -A src/main/assets) "${res[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
