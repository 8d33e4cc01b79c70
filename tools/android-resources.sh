#!/usr/bin/env bash
# Unpacks the aar libraries into target/classes and generates R and the binary resource table
# (target/resources.ap_) with Debian's aapt. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/generated-sources/r
res=()
pkgs=com.bridania.master:com.belrelia.sdk.core:com.belrelia.sdk.ui
for a in target/aar-deps/*.aar; do
    d="target/aar/$(basename "$a" .aar)"
    unzip -qo "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d target/classes
    done
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
# Robolectric's own aar (androidx.test) goes on the test class path only.
mkdir -p target/test-classes
for a in target/aar-test-deps/*.aar; do
    unzip -qo "$a" classes.jar -d target/aar/test && unzip -qo target/aar/test/classes.jar -d target/test-classes
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r --extra-packages "$pkgs" -F target/resources.ap_
