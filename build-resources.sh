#!/usr/bin/env bash
# Run by the Maven build (generate-sources): puts the classes of the .aar dependencies on the
# classpath, makes R with Debian's aapt and tells Robolectric where the resources are.
set -euo pipefail
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for kind in main test; do
    into=$t/classes
    [ $kind = test ] && into=$t/test-classes
    for aar in $t/aar/$kind/*.aar; do
        d=$t/aar/$kind/$(basename "$aar" .aar)
        mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -x 'META-INF/*' -d $into; fi
    done
done
res=()
for d in $(ls -d $t/aar/main/*/res | sort); do res+=(-S "$d"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.recyclerview:android.support.coordinatorlayout \
    -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.MiraLor.coldplay.allsongsoffline\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
