#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): puts the classes of the AAR
# dependencies on the class path, gathers the assets and lets aapt make R and the resource package.
set -euo pipefail
framework_res="$1"
target=target

unpack() { # $1 = aar, $2 = folder
  local tmp; tmp=$(mktemp)
  unzip -p "$1" classes.jar > "$tmp"
  unzip -qqo "$tmp" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]  # 11: a jar with nothing but META-INF
  rm -f "$tmp"
}
mkdir -p "$target/classes" "$target/test-classes"
for aar in "$target"/aar/*.aar; do
  [ -e "$aar" ] && unpack "$aar" "$target/classes"
done
for aar in "$target"/aar-test/*.aar; do
  [ -e "$aar" ] || continue
  [ -e "$target/aar/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# Assets: the project's own, plus what the build brings in.
rm -rf "$target/assets" && mkdir -p "$target/assets"
cp -r src/main/assets/. "$target/assets/" 2>/dev/null || true
for step in src/build/assets.d/*.sh; do
  [ -e "$step" ] && bash "$step" "$target/assets"
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
  -A "$target/assets" -I "$framework_res" -F "$target/resources.ap_"
