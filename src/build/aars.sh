#!/usr/bin/env bash
# Unpacks the AARs that the build copied to target/aars: the main ones' classes go to
# target/classes, the test ones' to target/test-classes, and aapt writes R for the app and for
# each AAR package, and the resource apk that Robolectric reads, from the app's and the AARs' res.
set -euo pipefail
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res=()
packages=()
for aar in $t/aars/main/*.aar $t/aars/test/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    classes=$t/classes
    case $aar in $t/aars/test/*) classes=$t/test-classes ;; esac
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d $classes
    case $aar in $t/aars/test/*) continue ;; esac
    [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/resources.apk
