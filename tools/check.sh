#!/usr/bin/env bash
# Development helper: javac of every main and stub source into a temp dir (no Maven), to see
# compile errors quickly. Needs a finished `mvn generate-sources` (target/jar-classpath.txt).
root=$(cd "$(dirname "$0")/.." && pwd)
out=$(mktemp -d)
cp="$root/target/classes:$(cat "$root/target/jar-classpath.txt")"
find "$root/src/main/java" "$root/stubs" "$root/target/generated-sources/r" -name '*.java' > "$out/files"
javac -nowarn -proc:none -d "$out" -cp "$cp" @"$out/files" 2>&1 | grep -v '^Note:'
rm -rf "$out"
