#!/usr/bin/env bash
# Builds the libhflat stand-in (hflat.c) into target/native with gcc and the JDK's JNI headers.
# Run by Maven in generate-resources; the argument is the JDK's home.
set -euo pipefail
cd "$(dirname "$0")/../.."
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -I"$1/include" -I"$1/include/linux" stubs/hflat/hflat.c -o target/native/libhflat.so
