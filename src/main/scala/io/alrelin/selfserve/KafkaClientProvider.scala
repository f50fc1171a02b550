/*
 * Declares a class with no members; Main puts one instance into its layers with ZLayer.succeed.
 */
package io.alrelin.selfserve

final class KafkaClientProvider
