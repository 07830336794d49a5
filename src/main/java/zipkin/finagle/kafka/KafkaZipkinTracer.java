/*
 * Turns Finagle trace annotations into Zipkin-style JSON spans and publishes each finished span as
 * a string message on a Kafka topic. Annotations for one TraceId collect in a shared concurrent
 * map: name and service annotations fill fields, client-send or server-recv sets kind and start,
 * and client-recv or server-send removes the entry and sends it. Sampling follows the trace's own
 * flag, else a rate check on the trace id.
 */
package zipkin.finagle.kafka;

import com.twitter.finagle.tracing.Annotation;
import com.twitter.finagle.tracing.Record;
import com.twitter.finagle.tracing.TraceId;
import com.twitter.finagle.tracing.Tracer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import scala.Option;

public final class KafkaZipkinTracer implements Tracer {

  public static abstract class Config {
    public static Builder builder() {
      return new AutoValue_KafkaZipkinTracer_Config.Builder();
    }

    public abstract float initialSampleRate();
    abstract String bootstrapServers();
    abstract String topic();

    public interface Builder {
      Builder initialSampleRate(float initialSampleRate);
      Builder bootstrapServers(String bootstrapServers);
      Builder topic(String topic);
      Config build();
    }
  }

  final Config config;
  final KafkaProducer<String, String> producer;
  final Map<TraceId, Span> spans = new ConcurrentHashMap<>();

  public KafkaZipkinTracer(Config config) {
    this.config = config;
    producer = new KafkaProducer<>(Map.<String, Object>of("bootstrap.servers", config.bootstrapServers()),
        new StringSerializer(), new StringSerializer());
  }

  @Override
  public float getSampleRate() {
    return config.initialSampleRate();
  }

  @Override
  public Option<Object> sampleTrace(TraceId id) {
    // The remainder of the trace id mod 10000, made non-negative, is compared with the rate scaled
    // to 10000; e.g. rate 0.25 and trace id 12345 give 2345 < 2500, so the trace is sampled.
    return Math.abs(id.traceId().toLong() % 10000) < getSampleRate() * 10000
        ? Tracer.SomeTrue() : Tracer.SomeFalse();
  }

  @Override
  public boolean isActivelyTracing(TraceId id) {
    // An explicit sampled flag on the id wins; the rate decides only when that flag is empty.
    return (boolean) id.sampled().orElse(() -> sampleTrace(id)).get();
  }

  @Override
  public void record(Record record) {
    Annotation a = record.annotation();
    TraceId id = record.traceId();
    long now = record.timestamp().inMicroseconds();
    if (a instanceof Annotation.Rpc) {
      span(id).name = ((Annotation.Rpc) a).name();
    } else if (a instanceof Annotation.ServiceName) {
      span(id).service = ((Annotation.ServiceName) a).service();
    } else if (a == Annotation.ClientSend$.MODULE$ || a == Annotation.ServerRecv$.MODULE$) {
      Span s = span(id);
      s.kind = a == Annotation.ClientSend$.MODULE$ ? "CLIENT" : "SERVER";
      s.start = now;
    } else if (a == Annotation.ClientRecv$.MODULE$ || a == Annotation.ServerSend$.MODULE$) {
      // Removing before sending means an end annotation with no open entry for this id sends
      // nothing.
      Span s = spans.remove(id);
      if (s != null) {
        producer.send(new ProducerRecord<>(config.topic(), s.json(id, now)));
      }
    }
  }

  Span span(TraceId id) {
    return spans.computeIfAbsent(id, k -> new Span());
  }

  static class Span {
    String kind, name = "", service = "";
    long start;

    String json(TraceId id, long end) {
      // Spans whose id has no parent omit parentId; duration is end minus start in microseconds.
      return "[{\"traceId\":\"" + id.traceId() + "\","
          + (id._parentId().isDefined() ? "\"parentId\":\"" + id.parentId() + "\"," : "")
          + "\"id\":\"" + id.spanId() + "\",\"kind\":\"" + kind + "\",\"name\":\"" + escape(name)
          + "\",\"timestamp\":" + start + ",\"duration\":" + (end - start)
          + ",\"localEndpoint\":{\"serviceName\":\"" + escape(service) + "\"}}]";
    }

    static String escape(String s) {
      // Backslashes are doubled first so those added before quotes are not doubled again; get "x"
      // becomes get \"x\".
      return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
  }
}
