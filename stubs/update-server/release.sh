#!/usr/bin/env bash
# Release tool standing for the maker's release side. Builds a real APK of app.grimm.staff with the
# given version (a manifest alone, no code) with aapt, zipalign and apksigner, signed with the
# release key (out/release.p12, made once by keytool, its certificate in out/release.cer) or the
# keystore given, puts it at releases/android/CODE/app-NAME.apk in the folder that the update server
# stand-in serves (out/www) and writes updates/android/stable.json with its true size and SHA-256.
# Usage: release.sh VERSION_CODE VERSION_NAME MIN_SDK RELEASE_NOTES [KEYSTORE]
set -euo pipefail
cd "$(dirname "$0")"
code=$1 name=$2 min=$3 notes=$4 key=${5:-out/release.p12}
mkdir -p out/www
if [ ! -f "$key" ]; then
    keytool -genkeypair -keystore "$key" -storetype PKCS12 -storepass changeit -alias release \
        -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$(basename "$key" .p12)" 2>/dev/null
fi
if [ ! -f out/release.cer ] && [ -f out/release.p12 ]; then
    keytool -exportcert -keystore out/release.p12 -storepass changeit -alias release -file out/release.cer 2>/dev/null
fi
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
cat > "$work/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="app.grimm.staff"
    android:versionCode="$code" android:versionName="$name">
    <uses-sdk android:minSdkVersion="$min" />
    <application android:hasCode="false" />
</manifest>
XML
aapt package -f -M "$work/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$work/unsigned.apk"
zipalign -f 4 "$work/unsigned.apk" "$work/aligned.apk"
apk=releases/android/$code/app-$name.apk
mkdir -p "out/www/releases/android/$code" out/www/updates/android
apksigner sign --v4-signing-enabled false --ks "$key" --ks-pass pass:changeit --out "out/www/$apk" "$work/aligned.apk"
python3 - "$code" "$name" "$min" "$notes" "$apk" > out/www/updates/android/stable.json <<'PY'
import hashlib, json, os, sys
code, name, min_sdk, notes, apk = sys.argv[1:]
path = os.path.join('out/www', apk)
print(json.dumps({
    'schemaVersion': 1, 'applicationId': 'app.grimm.staff', 'versionCode': int(code),
    'versionName': name, 'minSdk': int(min_sdk), 'apkUrl': 'https://updates.example/' + apk,
    'apkSizeBytes': os.path.getsize(path),
    'apkSha256': hashlib.sha256(open(path, 'rb').read()).hexdigest(), 'releaseNotes': notes,
}, ensure_ascii=False, indent=2))
PY
echo "released $apk"
