#!/usr/bin/env bash
# Unpacks the AAR dependencies (target/aars, copied by maven-dependency-plugin): their classes go on
# the class path (target/classes; androidx.test's into target/test-classes), their res/ to aapt.
# Then Debian's aapt makes R for the app and every library package, and target/resources.ap_,
# the resource package Robolectric loads. Argument: framework-res.apk.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
mkdir -p target/classes target/test-classes target/generated-sources/r
res_args=(); packages=()
for aar in target/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=target/aar/$name
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  out=target/classes; case "$name" in monitor-*|espresso-*|core-1.*-test*|junit-*|runner-*) out=target/test-classes;; esac
  jar=$dir/classes.jar; [ "${name%%-[0-9]*}" = recyclerview-swipe ] && jar=target/swipe/classes-androidx.jar
  [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -q -o "$lib" -d "$out"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I "$framework" -J target/generated-sources/r --extra-packages "$extra" \
  -F target/resources.ap_
