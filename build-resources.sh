#!/usr/bin/env bash
# Run by Maven before the compile. Maven puts no AAR on a class path: this unpacks each AAR that
# target/aar holds, puts its classes beside the project's own, makes R and the resource package
# with Debian's aapt, and points Robolectric at that package.
set -e
cd "$(dirname "$0")/target"
rm -rf aar-x generated-sources/r
mkdir -p aar-x classes test-classes/com/android/tools generated-sources/r
res=()
for aar in aar/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "aar-x/$name"
    classes=classes
    case $name in androidx.test.*) classes=test-classes ;; esac
    unzip -qo "aar-x/$name/classes.jar" -d "$classes" -x 'META-INF/*' 2>/dev/null
    if [ -n "$(ls -A "aar-x/$name/res" 2>/dev/null)" ]; then
        # aapt 1 does not know the <id name=…/> form of newer resource files.
        grep -rl '<id name=' "aar-x/$name/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
        res+=(-S "aar-x/$name/res")
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:me.dm7.barcodescanner.core:com.google.android.gms.common \
    -J generated-sources/r -F resources.ap_
echo "android_resource_apk=$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
