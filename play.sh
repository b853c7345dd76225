#!/bin/sh
# Starts BinLife from its jar in MicroEmulator's window, with the world-score stand-in
# (stubs/ScoreServer) running on the port that res.dat's SCRIPT names.
cd "$(dirname "$0")" || exit 1
[ -f target/BinLife.jar ] || mvn -q package -DskipTests || exit 1
java -cp target/stubs ScoreServer 8765 &
server=$!
trap 'kill $server' EXIT
java -cp target/stubs:target/lib/microemu-jsr-120.jar:target/lib/microemulator.jar \
    org.microemu.app.Main --resizableDevice 240 320 target/BinLife.jar
