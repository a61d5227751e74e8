#!/usr/bin/env bash
# Stand-in for the four bench serial fixtures (HgAr lamp relay, filter stepper, servo shutter,
# resistance switcher): one SerialFixture.java behind each of four pseudo-terminals, linked as
# /dev/ttyUSB90 to /dev/ttyUSB93 so that RXTX and jSerialComm list them (needs socat, and root
# for the links). Runs until stopped (Ctrl-C or kill); the links go with it.
#   bash stubs/serial-fixtures.sh &
set -eu
dir=$(cd "$(dirname "$0")" && pwd)
n=90
pids=()
trap 'kill "${pids[@]}" 2>/dev/null' EXIT INT TERM
for id in HgArLampRelayV1.0 FilterStepperV1.0 ServoShutterV1.0 ResistorSwitcherV1.0; do
	socat pty,raw,echo=0,link=/dev/ttyUSB$n EXEC:"java $dir/SerialFixture.java $id" &
	pids+=($!)
	n=$((n+1))
done
wait
