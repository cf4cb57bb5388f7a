#!/bin/bash
# Build steps Maven has no plugin for. Called by pom.xml with the build folder:
#   build/android.sh resources TARGET  unpacks the AARs that maven-dependency-plugin copied (the
#                                      test ones into TARGET/aar/test-classes, on surefire's class path)
#                                      and has Debian's aapt make R and resources.ap_
#   build/android.sh native TARGET     compiles each stubs/native/NAME.c into TARGET/native/libNAME.so
set -euo pipefail
cd "$(dirname "$0")/.."
step=$1; t=$2
case $step in
resources)
    mkdir -p "$t/classes" "$t/aar/test-classes" "$t/generated-sources/r"
    res=(); pkgs=()
    for scope in main test; do
        out="$t/classes"; [ $scope = test ] && out="$t/aar/test-classes"
        for a in "$t/aar/$scope"/*.aar; do
            [ -e "$a" ] || continue
            d="${a%.aar}"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
            [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
            if [ $scope = main ] && [ -s "$d/R.txt" ]; then
                [ -d "$d/res" ] && res+=(-S "$d/res")
                pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
            fi
        done
    done
    extra=$(IFS=:; echo "${pkgs[*]}")
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
        --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
        -J "$t/generated-sources/r" -F "$t/resources.ap_"
    ;;
native)
    j="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}/include"
    mkdir -p "$t/native"
    for c in stubs/native/*.c; do
        [ -e "$c" ] || continue
        gcc -shared -fPIC -O2 -Wall -I"$j" -I"$j/linux" -o "$t/native/lib$(basename "$c" .c).so" "$c" \
            -lavformat -lavcodec -lswscale -lavutil -lm
    done
    ;;
esac
