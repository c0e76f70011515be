#!/usr/bin/env bash
# Android build step for Maven, run in generate-sources: puts the classes of the AAR dependencies
# (listed by maven-dependency-plugin in target/aars.txt) on the class path, then makes R.java and the
# binary resources with Debian's aapt from the app's manifest and res/ and the libraries' res/, and
# tells Robolectric where they are.
set -euo pipefail
t=$PWD/target
# R packages of the app's own code, beside the manifest's package.
own=selviria.ad:com.zm.module.walk:com.zm.libSettings
res=(-S src/main/res) pkgs=$own
mkdir -p "$t/aars" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
for aar in $(tr ':' ' ' < "$t/aars.txt"); do
  d=$t/aars/$(basename "$(dirname "$(dirname "$aar")")")-$(basename "$aar" .aar)
  [ -d "$d" ] || unzip -q -o "$aar" -d "$d"
  case $aar in */androidx/test/*) out=$t/test-classes;; *) out=$t/classes;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -q -n "$jar" -d "$out"; done
  [ "$out" = "$t/classes" ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  -F "$t/resources.ap_" "${res[@]}" --extra-packages "$pkgs"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
END
