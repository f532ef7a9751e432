/*
 * Declares csqttProfile, turning protocol JSON into a string, and stop; both may throw.
 */
package fun.belsabex.vpn;

interface CsqControl {
  String csqttProfile(String protocolJson) throws Exception;

  void stop() throws Exception;
}
