#!/usr/bin/env bash
# Unpacks each AndroidX AAR that Maven copied to $1: its classes go to target/classes, and one aapt
# call links the app's res with every AAR's res into target/app-res.apk and the R.java files.
set -euo pipefail
aars=$1
cd "$(dirname "$0")/.."
mkdir -p target/classes target/generated-sources/r
res=(-S src/main/res)
packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -d target/classes
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [[ -d $dir/res ]]; then
    # aapt v1 knows <item type="id">, not <id>; Debian's framework-res (API 29) has no android:lStar.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -J target/generated-sources/r -F target/app-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
