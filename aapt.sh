#!/usr/bin/env bash
# Unpacks the AARs (classes into target/classes, androidx.test's into target/test-classes) and compiles
# src/main/res with their resources into R.java and a resources apk that Robolectric loads.
set -euo pipefail
aars=$1 rdir=$2 out=$3 framework=$4
cd "$(dirname "$0")"
args=() pkgs=()
for aar in "$aars"/*.aar; do
  d=${aar%.aar}
  [ "$d" -nt "$aar" ] || { rm -rf "$d"; python3 -m zipfile -e "$aar" "$d"; }
  case $(basename "$d") in androidx.test*) classes=$out/test-classes ;; *) classes=$out/classes ;; esac
  [ -f "$d/classes.jar" ] && python3 -m zipfile -e "$d/classes.jar" "$classes"
  [ -d "$d/res" ] && args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p "$rdir" src/main/assets
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets -I "$framework" -J "$rdir" -F "$out/resources.ap_" --extra-packages "$extra" >/dev/null
# the app's R keeps final ids: the code switches on them
sed -i 's/public static int /public static final int /' "$rdir/com/torbezo/trustaccess/R.java"
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.torbezo.trustaccess
PROPS
