#!/usr/bin/env bash
# Run by the build (maven-antrun-plugin, generate-sources): unpacks each AAR that
# maven-dependency-plugin copied to target/aar, puts its classes on the class path
# (target/classes, or target/test-classes for test AARs) and has Debian's aapt make R for the
# app and every library package, and the resource apk that Robolectric loads.
set -euo pipefail
framework="$1"
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip is missing: apt-get install unzip" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: apt-get install android-framework-res" >&2; exit 1; }

res_args=(-S src/main/res)
packages=""
for scope in main test; do
  classes=target/classes
  [ "$scope" = test ] && classes=target/test-classes
  mkdir -p "$classes"
  for aar in target/aar/"$scope"/*.aar; do
    [ -e "$aar" ] || continue
    # the test scope's copy holds the main AARs too: those are unpacked once, as main
    [ "$scope" = test ] && [ -e "target/aar/main/$(basename "$aar")" ] && continue
    dir="target/aar/$scope/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$classes"
    done
    [ "$scope" = main ] || continue
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages="$packages:$package"
  done
done

mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$framework" -J target/generated-sources/r --extra-packages "${packages#:}" \
  -F target/resources.ap_
