/*
 * Immutable value type for KafkaZipkinTracer.Config that holds the initial sample rate, the Kafka
 * bootstrap servers and the topic. Instances come only from the nested Builder, which collects the
 * fields and checks that all are set in build(). equals accepts any Config and compares through
 * its accessors.
 */
package zipkin.finagle.kafka;

final class AutoValue_KafkaZipkinTracer_Config extends KafkaZipkinTracer.Config {

  private final float initialSampleRate;
  private final String bootstrapServers;
  private final String topic;

  /**
   * Private, so instances are made only by Builder.build(), whose null checks let equals and
   * hashCode use both strings without null guards.
   */
  private AutoValue_KafkaZipkinTracer_Config(
      float initialSampleRate,
      String bootstrapServers,
      String topic) {
    this.initialSampleRate = initialSampleRate;
    this.bootstrapServers = bootstrapServers;
    this.topic = topic;
  }

  @Override
  public float initialSampleRate() {
    return initialSampleRate;
  }

  @Override
  String bootstrapServers() {
    return bootstrapServers;
  }

  @Override
  String topic() {
    return topic;
  }

  @Override
  public String toString() {
    return "Config{"
        + "initialSampleRate=" + initialSampleRate + ", "
        + "bootstrapServers=" + bootstrapServers + ", "
        + "topic=" + topic
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof KafkaZipkinTracer.Config) {
      KafkaZipkinTracer.Config that = (KafkaZipkinTracer.Config) o;
      // Comparing bit patterns makes NaN equal to NaN and 0.0f unequal to -0.0f, matching
      // hashCode.
      return (Float.floatToIntBits(this.initialSampleRate) == Float.floatToIntBits(that.initialSampleRate()))
           && (this.bootstrapServers.equals(that.bootstrapServers()))
           && (this.topic.equals(that.topic()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    // Each field is mixed in by multiplying then XORing, so the result depends on field order.
    h *= 1000003;
    h ^= Float.floatToIntBits(this.initialSampleRate);
    h *= 1000003;
    h ^= this.bootstrapServers.hashCode();
    h *= 1000003;
    h ^= this.topic.hashCode();
    return h;
  }

  static final class Builder implements KafkaZipkinTracer.Config.Builder {
    /**
     * Boxed so that an unset rate stays null and can be told apart from an explicit 0.
     */
    private Float initialSampleRate;
    private String bootstrapServers;
    private String topic;
    Builder() {
    }
    /**
     * Copies every property of an existing Config, so build() succeeds with no further setters.
     */
    Builder(KafkaZipkinTracer.Config source) {
      this.initialSampleRate = source.initialSampleRate();
      this.bootstrapServers = source.bootstrapServers();
      this.topic = source.topic();
    }
    @Override
    public KafkaZipkinTracer.Config.Builder initialSampleRate(float initialSampleRate) {
      this.initialSampleRate = initialSampleRate;
      return this;
    }
    @Override
    public KafkaZipkinTracer.Config.Builder bootstrapServers(String bootstrapServers) {
      this.bootstrapServers = bootstrapServers;
      return this;
    }
    @Override
    public KafkaZipkinTracer.Config.Builder topic(String topic) {
      this.topic = topic;
      return this;
    }
    @Override
    public KafkaZipkinTracer.Config build() {
      // Names of all unset properties are collected; with only topic set, the message is "Missing
      // required properties: initialSampleRate bootstrapServers".
      String missing = "";
      if (this.initialSampleRate == null) {
        missing += " initialSampleRate";
      }
      if (this.bootstrapServers == null) {
        missing += " bootstrapServers";
      }
      if (this.topic == null) {
        missing += " topic";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The Float unboxes here without a NullPointerException because the checks above passed.
      return new AutoValue_KafkaZipkinTracer_Config(
          this.initialSampleRate,
          this.bootstrapServers,
          this.topic);
    }
  }

}
