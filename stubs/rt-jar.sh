#!/usr/bin/env bash
# Stand-in for the J2SDK 1.4 rt.jar that BuildDb scans when run with no argument. It makes a jar by
# that literal name in the current directory from the running JDK's own java.base java/util classes.
set -e
modules=$(dirname "$(dirname "$(readlink -f "$(command -v jimage)")")")/lib/modules
tmp=$(mktemp -d)
jimage extract --dir "$tmp" --include 'regex:/java.base/java/util/[^/]*\.class' "$modules"
jar cf 'C:\j2dsk1.4.0_01\jre\lib\rt.jar' -C "$tmp/java.base" java
rm -rf "$tmp"
