#!/usr/bin/env bash
# Called by the pom: unpacks the AARs that Maven copied to target/aars, puts their classes in
# target/classes, links their resources and the app's with aapt2 into target/resources.ap_ and
# compiles the libraries' R classes. The app's own R.java stays the one in src/main/java.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/res $T/gen-r
mkdir -p $T/classes $T/aar $T/res $T/gen-r
links=()
packages=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d $T/classes
    fi
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        aapt2 compile --dir "$dir/res" -o $T/res/$name.zip
        links+=(-R $T/res/$name.zip)
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt2 compile --dir src/main/res -o $T/res/app.zip
extra=$(IFS=:; echo "${packages[*]:1}")
aapt2 link -o $T/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --auto-add-overlay "${links[@]}" -R $T/res/app.zip \
    --java $T/gen-r --custom-package "${packages[0]}" --extra-packages "$extra"
javac -nowarn -d $T/classes $(find $T/gen-r -name R.java)
