#!/usr/bin/env bash
# Builds the extension and runs it inside Keycloak (dev mode), beside the Keyhound OTP stand-in from stubs/.
set -euo pipefail
cd "$(dirname "$0")"
KEYCLOAK_VERSION=24.0.5
KEYCLOAK_HOME=target/keycloak/keycloak-$KEYCLOAK_VERSION

mvn -B -q package -DskipTests
if [ ! -d "$KEYCLOAK_HOME" ]; then
    mvn -B -q dependency:unpack -Dartifact=org.keycloak:keycloak-quarkus-dist:$KEYCLOAK_VERSION:zip -DoutputDirectory=target/keycloak
fi
cp target/keyhound-*.jar "$KEYCLOAK_HOME/providers/"

java stubs/ai/dalvevia/keyhound/stub/KeyhoundOtpStub.java &
STUB_PID=$!
trap 'kill $STUB_PID' EXIT

export KEYCLOAK_ADMIN=${KEYCLOAK_ADMIN:-admin}
export KEYCLOAK_ADMIN_PASSWORD=${KEYCLOAK_ADMIN_PASSWORD:-admin}
"$KEYCLOAK_HOME/bin/kc.sh" start-dev
