package com.welsatec.spark

/**
 * The message that tells the orchestrator which instantiation level a network service should have;
 * lift-json writes it as {"aiml":{"nsId":...,"instantiationLevel":...}}.
 */
case class Aiml(nsId: String, instantiationLevel: String)

case class AIMLClass(aiml: Aiml)
