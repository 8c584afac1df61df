#!/usr/bin/env bash
# Puts the classes of the AAR dependencies on the class paths and compiles the project's resources
# together with theirs, using Debian's aapt, into the resource apk that Robolectric reads.
# Called by the build (generate-sources) with the build directory; Maven has copied the AARs to
# <build>/aar/main (runtime) and <build>/aar/test (test scope) before.
set -euo pipefail
out=$(realpath "$1")
cd "$(dirname "$0")/.."
aars=$out/aar

for scope in main test; do
    classes=$out/classes
    [ "$scope" = test ] && classes=$out/test-classes
    mkdir -p "$classes"
    for aar in "$aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        [ "$scope" = test ] && [ -e "$aars/main/$name.aar" ] && continue
        dir=$aars/$scope-unpacked/$name
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
    done
done

# Two forms that aapt v1 does not read: <id name="X"/> in values, and a format on an android: attr.
res_args=()
for res in "$aars"/main-unpacked/*/res; do
    [ -d "$res" ] || continue
    find "$res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    res_args+=(-S "$res")
done

# The committed R.java files stay the compile-time R of the project; aapt writes R only for the
# library packages whose classes read their own R.
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" \
    -J "$out/generated-sources/r" \
    --custom-package androidx.appcompat \
    --extra-packages androidx.appcompat.resources:androidx.constraintlayout.widget:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:com.google.android.gms.base:com.google.android.gms.common \
    -F "$out/resources.ap_"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.welnerio.adrenalyn
PROPS
