#!/usr/bin/env bash
# Run by Maven in generate-sources, from target/: Maven puts no AAR on a class path, so each AAR
# that copy-dependencies left under aar/<scope>/ is unzipped, its classes go to classes/ (or
# test-classes/ for test-scope AARs), and aapt links the app's resources with the compile-scope
# AARs' into resources.ap_ and R classes for the app and each AAR package.
# Arguments: the project's root, framework-res.apk.
set -e
root=$1
mkdir -p classes test-classes generated-sources/r
res=()
pkgs=''
for aar in aar/*/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir"
  out=classes
  case $aar in aar/test/*) out=test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out" -x 'META-INF/*'; fi
  done
  if [ $out = classes ]; then
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -I "$2" -M "$root/src/main/AndroidManifest.xml" \
  -J generated-sources/r -F resources.ap_ -S "$root/src/main/res" "${res[@]}" --extra-packages "${pkgs#:}"
