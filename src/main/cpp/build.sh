#!/usr/bin/env bash
# Builds the app's JNI libraries (ripper encoders and the burner's decoder) on Debian's codec
# libraries: libmp3Encoding (LAME), libflacEncoding (libFLAC), libm4aEncoding and libpcmEncoding
# (libavcodec/libavformat/libswresample). Usage: build.sh <output dir>
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$1
mkdir -p "$out"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
cc() { gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$1.so" "$here/$1.c" "${@:2}"; }
cc mp3Encoding -lmp3lame
cc flacEncoding -lFLAC
cc m4aEncoding -lavformat -lavcodec -lavutil
cc pcmEncoding -lavformat -lavcodec -lswresample -lavutil
