precision mediump float;
uniform vec3 u_LightPos;
uniform float u_Ambient;
uniform sampler2D u_Texture;
varying vec3 v_Position;
varying vec3 v_Normal;
varying vec2 v_TexCoordinate;
void main() {
    float diffuse = max(dot(normalize(v_Normal), normalize(u_LightPos - v_Position)), 0.0);
    vec4 color = texture2D(u_Texture, v_TexCoordinate);
    gl_FragColor = vec4(color.rgb * min(diffuse + u_Ambient, 1.0), color.a);
}
