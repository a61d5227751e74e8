#!/usr/bin/env bash
# Runs one of the project's programs that has a main method, on the compiled build:
#   bash run-main.sh <class name> [args...]
# (a single-file Java source such as stubs/SampleInputs.java also runs this way, on the same class path).
# Extra JVM options go in JAVA_OPTS.
set -eu
cd "$(dirname "$0")"
mvn -q -B -ntp -Dstyle.color=never compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java ${JAVA_OPTS:-} -cp "target/classes:$(cat target/classpath.txt)" "$@"
