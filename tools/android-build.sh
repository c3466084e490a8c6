#!/usr/bin/env bash
# Build step run by the pom (generate-sources): unpacks the AARs that maven-dependency-plugin
# copied, links the app's resources with the AARs' ones through Debian's aapt (R.java for every
# package and the resource APK that Robolectric reads), and compiles the native stand-ins of
# stubs/native with gcc.
# Usage: tools/android-build.sh <target dir> <framework-res.apk> <java.home>
set -euo pipefail
target=$1 framework=$2 javahome=$3
mkdir -p "$target" && target=$(cd "$target" && pwd)
jar="$javahome/bin/jar"
[ -x "$jar" ] || jar=jar

unpack() { # <aar dir> <classes output dir>
  local kind=$1 out=$2 aar dir
  mkdir -p "$out"
  for aar in "$target/aar/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar-x/$kind/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      (cd "$dir" && "$jar" xf "$aar")
      # aapt 1 reads no <id name="x"/> in values files
      if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*' -name '*.xml' \
          -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      fi
      for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -e "$j" ]; then (cd "$out" && "$jar" xf "$j" && rm -rf META-INF); fi
      done
    fi
  done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

# aapt: the app's resources first, then each main AAR's; one R per package
args=() pkgs=jp.co.zalsavel.viewer
for dir in "$target"/aar-x/main/*/; do
  [ -d "$dir/res" ] || continue
  args+=(-S "$dir/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$pkgs" -F "$target/resources.ap_"

# native stand-ins: stubs/native/<lib>.c -> target/native/lib<lib>.so
mkdir -p "$target/native"
for c in stubs/native/*.c; do
  [ -e "$c" ] || continue
  gcc -shared -fPIC -O1 -I"$javahome/include" -I"$javahome/include/linux" \
    -o "$target/native/lib$(basename "$c" .c).so" "$c"
done
