#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, makes R.java and the resource apk with Debian's aapt, and
# writes the Robolectric config and the Facebook stand-in's hosts file and certificate.
# Usage: android.sh <project dir> <target dir> <framework-res.apk> <keystore password>
set -euo pipefail
root=$1 target=$2 framework=$3 password=$4
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
res=(-S "$root/src/main/res")
packages=()
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for aar in "$target"/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    # androidx.test comes with Robolectric and belongs on the test class path only
    case $(basename "$aar") in androidx.test.*) out=$target/test-classes ;; *) out=$target/classes ;; esac
    [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$dir/classes.jar" && rm -rf META-INF/MANIFEST.MF)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
    --extra-packages "$extra" -I "$framework" -J "$target/generated-sources/r" -F "$target/app.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=com.garteren.fbvideodownloads
PROPS
# The stand-in for Facebook's servers answers on this machine for the hosts that the app names.
echo "127.0.0.1 localhost graph.facebook.com mobile.facebook.com" > "$target/hosts"
if [ ! -f "$target/standin.jks" ]; then
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=facebook.com \
        -ext SAN=dns:graph.facebook.com,dns:mobile.facebook.com -keystore "$target/standin.jks" \
        -storepass "$password" -keypass "$password" -storetype JKS 2>/dev/null
fi
