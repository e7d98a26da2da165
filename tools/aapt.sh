#!/bin/sh
# Called by exec-maven-plugin in generate-sources.
#   $1 basedir  $2 build dir (target)  $3 framework-res.apk  $4 jar tool (to unzip)
# - unzips every AAR from target/aars/*.aar into target/aar/<name>/
# - copies each AAR's classes.jar content into target/classes (so it is on the
#   compile and test class paths)
# - runs aapt over app res + every AAR's res: R.java for the app and for each AAR
#   package (--extra-packages), and target/resources.ap_ (binary resources for Robolectric)
set -eu
base=$1; build=$2; fwres=$3; jar=$4
mkdir -p "$build/classes" "$build/generated-sources/r"
res="-S $base/src/main/res"; pkgs=""
for aar in "$build"/aars/*.aar; do
  [ -e "$aar" ] || continue
  d="$build/aar/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    (cd "$d" && "$jar" xf "$aar")
    if [ -f "$d/classes.jar" ]; then (cd "$build/classes" && "$jar" xf "$d/classes.jar"); fi
    # aapt (v1) fixes: it rejects aapt2's <id name="x"/> shorthand, and Debian's framework-res
    # (API 29) has no android:lStar (API 31): declare a local attr "android_lStar" instead, so
    # R.styleable.ColorStateListItem_android_lStar, which androidx.core's code reads, still exists
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/g' {} +
    fi
  fi
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  # an R class for every AAR whose R.txt is not empty (its classes read <its package>.R)
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    pkgs="$pkgs${pkgs:+:}$pkg"
  fi
done
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay ${pkgs:+--extra-packages $pkgs} \
  -M "$base/src/main/AndroidManifest.xml" $res -I "$fwres" \
  -J "$build/generated-sources/r" -F "$build/resources.ap_"
# the app keeps its own Manifest.java (the permissions the manifest declares): drop aapt's copy
find "$build/generated-sources/r" -name Manifest.java -path '*/velvefen/shopmanager/*' -delete
