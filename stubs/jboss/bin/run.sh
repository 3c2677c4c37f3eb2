#!/bin/sh
# Stand-in for JBoss's bin/run.sh: starts one java process, stubs.JBossServer, whose command line
# holds java, jboss and team1 (the AFS path it is called by), with the stocks given as SYMBOL=price.
root=$(dirname "$(readlink -f "$0")")/../../..
exec java -XX:-UsePerfData -Djboss.home="$(dirname "$(dirname "$0")")" -Djava.rmi.server.hostname=localhost \
  -cp "$root/target/classes:$root/target/test-classes:$root/target/dependency/*" stubs.JBossServer "$@"
