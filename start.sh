#!/bin/bash
# Starts the app as a user opens it: the content server stand-in (stubs/content-server) on
# 127.0.0.1, then the app from its launcher activity in Robolectric (StartApp), which prints each
# screen's title and saves a PNG of it under target/screens.
cd "$(dirname "$0")"
python3 stubs/content-server/serve.py &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
