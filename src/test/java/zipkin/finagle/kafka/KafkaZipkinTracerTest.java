/*
 * Runs the tracer against a single-broker embedded Kafka with a "zipkin" topic, checking config
 * validation, the sampling decision and the JSON that a finished server span produces.
 */
package zipkin.finagle.kafka;

import static org.junit.Assert.*;

import com.twitter.finagle.tracing.Annotation;
import com.twitter.finagle.tracing.Flags;
import com.twitter.finagle.tracing.Record;
import com.twitter.finagle.tracing.SpanId;
import com.twitter.finagle.tracing.TraceId;
import com.twitter.finagle.tracing.Tracer;
import com.twitter.util.Time;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.kafka.test.rule.EmbeddedKafkaRule;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import scala.Option;

public class KafkaZipkinTracerTest {
  @ClassRule
  public static EmbeddedKafkaRule kafka = new EmbeddedKafkaRule(1, true, "zipkin");

  static KafkaZipkinTracer tracer(float rate) {
    return new KafkaZipkinTracer(KafkaZipkinTracer.Config.builder().initialSampleRate(rate)
        .bootstrapServers(kafka.getEmbeddedKafka().getBrokersAsString()).topic("zipkin").build());
  }

  @Test
  public void buildNamesEachUnsetProperty() {
    // Only the sample rate is set, so the builder must reject both missing string properties by
    // name.
    Exception e = assertThrows(IllegalStateException.class,
        () -> KafkaZipkinTracer.Config.builder().initialSampleRate(1).build());
    assertEquals("Missing required properties: bootstrapServers topic", e.getMessage());
  }

  static TraceId id(Option<Object> sampled) {
    // Trace id 1, parent id 2, span id 3; the sampled flag is passed in so tests can leave it
    // empty or fix it.
    return new TraceId(Option.apply(SpanId.apply(1)), Option.apply(SpanId.apply(2)), SpanId.apply(3), sampled,
        Flags.apply());
  }

  @Test
  public void sampledFlagWinsElseRateDecides() {
    assertFalse(tracer(0).isActivelyTracing(id(Option.empty())));
    assertTrue(tracer(1).isActivelyTracing(id(Option.empty())));
    // Rate 0 would reject this trace, so true here shows an explicit sampled flag overrides the
    // rate.
    assertTrue(tracer(0).isActivelyTracing(id(Tracer.SomeTrue())));
  }

  @Test
  public void sendsFinishedSpanAsJson() {
    KafkaZipkinTracer tracer = tracer(1);
    Annotation[] annotations = {new Annotation.ServiceName("web"), new Annotation.Rpc("get \"x\""),
        Annotation.ServerRecv$.MODULE$, Annotation.ServerSend$.MODULE$, Annotation.WireSend$.MODULE$};
    for (int i = 0; i < annotations.length; i++) {
      // Timestamps step by 100 from 1000, so ServerRecv at 1200 and ServerSend at 1300 give
      // timestamp 1200 and duration 100; the trailing WireSend neither creates nor sends a span,
      // which leaves the map empty.
      tracer.record(Record.apply(id(Option.empty()), Time.fromMicroseconds(1000 + i * 100), annotations[i]));
    }
    assertTrue(tracer.spans.isEmpty());
    var consumer = new KafkaConsumer<Integer, String>(
        KafkaTestUtils.consumerProps("test", "false", kafka.getEmbeddedKafka()));
    kafka.getEmbeddedKafka().consumeFromAnEmbeddedTopic(consumer, "zipkin");
    // Ids print as 16 hex digits, and the quotes in the rpc name arrive escaped.
    assertEquals("[{\"traceId\":\"0000000000000001\",\"parentId\":\"0000000000000002\","
        + "\"id\":\"0000000000000003\",\"kind\":\"SERVER\",\"name\":\"get \\\"x\\\"\",\"timestamp\":1200,"
        + "\"duration\":100,\"localEndpoint\":{\"serviceName\":\"web\"}}]",
        KafkaTestUtils.getSingleRecord(consumer, "zipkin").value());
  }
}
