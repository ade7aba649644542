#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that Maven copied to target/aar, puts their
# classes in target/classes, and links the app's resources with theirs through Debian's aapt:
# the R classes go to target/generated-sources/r, the resource apk Robolectric reads to
# target/resources.ap_.
set -e
cd target
rm -rf aar-x generated-sources/r && mkdir -p aar-x classes generated-sources/r
res=() pkgs=()
for aar in aar/*.aar; do
  d=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  # support-compat 28's resources clash with androidx.core's; its R is still made.
  if [ -d "$d/res" ] && [[ $d != *support-compat* ]]; then
    # aapt v1 rejects <id name="…"/>.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A ../src/main/assets \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J generated-sources/r -F resources.ap_
# The committed Manifest.java is the app's own.
find generated-sources/r -name Manifest.java -delete
