#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the app's resources with Debian's aapt:
# the R classes of the libraries and target/android/resources.ap_ (read by Robolectric).
# Run by Maven in generate-sources: android.sh <basedir> <build directory>.
set -euo pipefail
base=$1
target=$2
android=$target/android
gen=$target/generated-sources/aapt
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "android.sh: $framework is missing (apt-get install aapt android-framework-res)" >&2; exit 1; }

rm -rf "$android/x" "$android/res" "$android/assets" "$gen"
mkdir -p "$android/x" "$android/res" "$android/assets" "$gen" "$target/classes" "$target/test-classes"

# unpack_classes <aar> <output folder>: the AAR's classes.jar and libs/*.jar, without manifests.
unpack_classes() {
  local dir=$android/x/$(basename "$1" .aar)
  mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*/module-info.class'
  done
  return 0
}

res_args=()
packages=()
for aar in "$android"/aars/main/*.aar; do
  name=$(basename "$aar" .aar)
  unpack_classes "$aar" "$target/classes"
  dir=$android/x/$name
  if [ -d "$dir/res" ]; then
    # AAR resources are written for aapt2: aapt wants ids as <item type="id" .../>.
    cp -r "$dir/res" "$android/res/$name"
    find "$android/res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$android/res/$name")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$android/assets/"
done
for aar in "$android"/aars/test/*.aar; do
  [ -f "$android/aars/main/$(basename "$aar")" ] || unpack_classes "$aar" "$target/test-classes"
done

# android:lStar (API 31) is missing from the API 29 framework: a shim apk declares it.
shim=$android/shim
mkdir -p "$shim/res/values"
cat > "$shim/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$shim/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$shim/AndroidManifest.xml" -S "$shim/res" -F "$shim/shim.apk"

# The manifest with its placeholders filled in; aapt only reads a file named AndroidManifest.xml.
mkdir -p "$android/manifest"
sed 's/\${applicationId}/com.fenmelia.reader/g' "$base/src/main/AndroidManifest.xml" > "$android/manifest/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay \
  -M "$android/manifest/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -A "$android/assets" \
  -I "$framework" -I "$shim/shim.apk" \
  --min-sdk-version 26 --target-sdk-version 34 \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$android/resources.ap_"

# The app's own R.java is the given one in src/main/java; res/values/public.xml keeps its ids.
rm -f "$gen/com/fenmelia/reader/R.java"
