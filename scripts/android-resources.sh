#!/usr/bin/env bash
# Unpacks each AAR's classes into target/classes (test AARs into target/test-classes) and runs aapt once over the app's and the AARs'
# resources: R classes for the app, com.w2.libraries.chrome and every AAR package with resources,
# plus target/resources.ap_ (resources and assets) for Robolectric.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aar-unpacked"
res_args=(-S "$base/src/main/res")
packages=com.w2.libraries.chrome
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qq -o "$dir/classes.jar" -d "$target/classes"
    fi
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages:$pkg"
    fi
done
# The test libraries' AARs (Robolectric's androidx.test) go to the test classes only.
mkdir -p "$target/test-classes"
for aar in "$target"/test-aars/*.aar; do
    [ -f "$aar" ] || continue
    unzip -qq -o -d "$target/test-classes" "$aar" classes.jar
    unzip -qq -o "$target/test-classes/classes.jar" -d "$target/test-classes"
    rm "$target/test-classes/classes.jar"
done
rm -rf "$target/test-classes/META-INF"
# The libraries' META-INF (manifests, versions) has no place among the app's classes.
rm -rf "$target/classes/META-INF"
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" \
    "${res_args[@]}" \
    --extra-packages "$packages" \
    -I "$framework" \
    -A "$base/src/main/assets" \
    -F "$target/resources.ap_"
