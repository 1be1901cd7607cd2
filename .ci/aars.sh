#!/bin/bash
# Run by Maven (generate-sources) from the project root, after copy-dependencies put the AARs in
# target/aars/{compile,test}: puts each AAR's classes into target/classes (compile) or
# target/test-classes (test), and links the app's res with the compile AARs' res by aapt into
# target/app.ap_ (Robolectric's binary resources) and the libraries' R.java.
set -euo pipefail
t=target
x=$t/aars/unpacked
gen=$t/generated-sources/aapt
rm -rf "$x" "$gen"
mkdir -p "$x" "$gen" "$t/classes" "$t/test-classes"
res=() pkgs=()
for scope in compile test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in "$t/aars/$scope"/*.aar; do
    d=$x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ $scope = compile ] && [ -d "$d/res" ]; then
      # aapt v1 reads neither the <id name=".."/> shorthand nor android:lStar (Debian's framework is
      # API 29): use <item type="id">, and a local attr android_lStar, which keeps the R field names.
      find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
      res+=(-S "$d/res")
      pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/app.ap_" -m -J "$gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# the app's own R is the committed src/main/java/com/dalvario/kitchen/R.java
rm -rf "$gen/com/dalvario"
