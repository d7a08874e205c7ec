// Stand-in for Flutter's BinaryMessenger: the engine's side of the channels. Here it only learns which
// handler answers a channel; the caller (the engine, a test or the example) keeps and calls it.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
