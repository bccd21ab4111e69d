#!/bin/bash
# Run by Maven before compiling: unpacks the AARs that target/aars holds (their classes onto the class
# paths, androidx.test's onto the tests') and makes R and target/resources.ap_ with aapt.
set -euo pipefail
t=target
res=(-S src/main/res)
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    out=$t/classes
    case $d in */androidx.test*) out=$t/test-classes ;; esac
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
    done
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:de.hdodenhof.circleimageview
