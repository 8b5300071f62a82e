#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes onto the class path) and links the app's resources with
# theirs through Debian's aapt: R classes for the app and every library package, and the .ap_ that Robolectric loads.
# Run by Maven in generate-sources, from the project's root.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
packages=""
res=()
unpack() { # $1 = folder of AARs, $2 = where their classes go, $3 = link their resources (yes/no)
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    n=$(basename "$a" .aar); d="$T/aar/$n"
    [ -d "$d" ] || { mkdir -p "$d"; unzip -q -o "$a" -d "$d"; }
    [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -d "$2" -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qq -o "$j" -d "$2" -x 'META-INF/*'; done
    [ "$3" = yes ] || continue
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages="$packages${packages:+:}$p"
    # The old support library brings classes only: its attributes clash with material's.
    case "$n" in com.android.support.*) ;; *) [ -d "$d/res" ] && res+=(-S "$d/res") ;; esac
  done
}
unpack "$T/aar-main" "$T/classes" yes
unpack "$T/aar-test" "$T/test-classes" no
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/dailyfish.ap_" --extra-packages "$packages"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/dailyfish.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=dalrebex.dailyfish
PROPS
