#!/bin/bash
# Build step called by pom.xml: unpacks the classes of the AARs into target/classes (the test AARs' into
# target/test-classes), puts the apklib sources beside ours, and has aapt make R for the app and each library package and the
# resource APK that Robolectric loads.
set -e
T=$(mkdir -p ${1:-target} && cd ${1:-target} && pwd); mkdir -p $T/classes $T/generated-sources/r $T/generated-sources/apklib $T/test-classes/com/android/tools
S=""; P=""
for a in $T/aars/*.aar $T/aars/*.apklib; do
	d=$T/aars/$(basename ${a%.*})/; mkdir -p $d; (cd $d && unzip -qo $a)
	[ -f $d/classes.jar ] && (cd $T/classes && unzip -qo $d/classes.jar -x 'META-INF/*' 2>/dev/null || [ $? = 11 ])
	[ -d $d/src ] && cp -r $d/src/. $T/generated-sources/apklib/
	[ -d $d/res ] && S="$S -S $d/res"
	if [ -s $d/R.txt ] || [ -d $d/src ]; then P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"; fi
done
for a in $T/test-aars/*.aar; do
	unzip -p $a classes.jar > $T/test-aar-classes.jar && (cd $T/test-classes && unzip -qo $T/test-aar-classes.jar -x 'META-INF/*' 2>/dev/null || [ $? = 11 ])
done
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
# ViewPagerIndicator's IcsLinearLayout narrows a method that SDK 35's LinearLayout has as protected.
sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' $T/generated-sources/apklib/com/viewpagerindicator/IcsLinearLayout.java
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S $A \
	--extra-packages ${P#:} -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.melvalor.appbuild
P
