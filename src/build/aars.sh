#!/usr/bin/env bash
# Unpacks the AARs that the build copied to target/aars: the main ones' classes go to
# target/classes, the test ones' to target/test-classes, and aapt writes R for the app and for
# each AAR package, and the resource apk that Robolectric reads, from the app's and the AARs' res.
set -euo pipefail
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r

# unpack AAR CLASSES_DIR: unzips the AAR beside itself and its classes.jar into CLASSES_DIR.
unpack() {
    dir=${1%.aar}
    rm -rf "$dir"
    unzip -qo "$1" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$2"
}

res=()
packages=()
for aar in $t/aars/main/*.aar; do
    unpack "$aar" $t/classes
    [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in $t/aars/test/*.aar; do
    unpack "$aar" $t/test-classes
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/resources.apk
