/*
 * An exception carrying only a message, recorded when an MQTT connect fails.
 */
package com.caldelio.weighmytruck.models

class WmtMqttException(message: String) : Exception(message)
