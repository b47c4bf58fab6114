#!/usr/bin/env bash
# Stand-in build of libmobo_prochelper_v1 (see mobo_prochelper_v1.c) for the host the tests run on.
# Usage: stubs/native/build.sh OUTPUT_DIR   -> OUTPUT_DIR/libmobo_prochelper_v1.so
# Tests then need -Djava.library.path=OUTPUT_DIR.
set -euo pipefail
out=${1:?output directory}
mkdir -p "$out"
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
cc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$out/libmobo_prochelper_v1.so" "$(dirname "$0")/mobo_prochelper_v1.c"
