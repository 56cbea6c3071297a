#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aars (their classes into target/classes, their res and
# assets beside them), then has Debian's aapt make R for the app and for the libraries' own
# R packages, and the resource file that Robolectric loads (target/resources.ap_).
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/r $t/assets
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/assets
res=() packages=()
while IFS= read -r aar; do
  dir=$t/aar/$(echo "${aar#$t/aars/}" | tr / _)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes; done
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." $t/assets/
  # The androidx AARs that ccp's dialog needs hold the support library's resources under new
  # package names (aapt refuses the two sets together): their R is made from the support ones.
  if [[ $dir == $t/aar/androidx_* && $dir != *androidx_test* ]]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  elif [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done < <(find $t/aars -name '*.aar' | sort)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" -A $t/assets -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
