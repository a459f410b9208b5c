/*
 * Stand-in for Flutter's FlutterEngine and its DartExecutor, which no registry reached here serves:
 * the engine holds one messenger that carries method calls between the Dart side and the host.
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
