#!/usr/bin/env bash
# Stand-in for the mail server mail.corp.example, which can't be had here: GreenMail's standalone
# server from Maven Central, on this machine, with IMAP on 3143, POP3 on 3110 and SMTP on 3025,
# and the user user@corp.example (password PASSWORD) that App logs in as.
set -e
cd "$(dirname "$0")/.."
version=1.6.15
jar=target/stubs/greenmail-standalone-$version.jar
[ -f "$jar" ] || mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
	-Dartifact=com.icegreen:greenmail-standalone:$version -DoutputDirectory=target/stubs
exec java -Dgreenmail.setup.test.all -Dgreenmail.hostname=127.0.0.1 \
	-Dgreenmail.users=user:PASSWORD@corp.example -Dgreenmail.users.login=email -jar "$jar"
