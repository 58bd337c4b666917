/* TeX -> HTML, shared by the Editor, Result and Legend pages (each loads it with <script src="render.js">).
 TX(s) returns HTML for the LaTeX string s; chars U+E000+n in s are editor cursor slot n (<b class=m data-i=n>).
 SY (command -> symbol) is also used by the Editor's LaTeX -> Symja converter. Styles are in render.css. */
var SY={pi:'π',times:'×',div:'÷',cdot:'·',ast:'∗',pm:'±',to:'→',rightarrow:'→',Rightarrow:'⇒',infty:'∞',le:'≤',leq:'≤',ge:'≥',geq:'≥',ne:'≠',neq:'≠',approx:'≈',lt:'<',gt:'>',slash:'/',sum:'∑',prod:'∏',partial:'∂',alpha:'α',beta:'β',gamma:'γ',delta:'δ',theta:'θ',lambda:'λ',mu:'μ',sigma:'σ',phi:'φ',omega:'ω',Delta:'Δ',ldots:'…',cdots:'⋯',circ:'∘',degree:'°','in':'∈',cup:'∪',cap:'∩',emptyset:'∅',vert:'|',mid:'|'};
var SO='×÷·∗±→⇒≤≥≠≈<>/∈';
function TX(s){var i=0,n=s.length,P=0;
function es(c){return c=='<'?'&lt;':c=='>'?'&gt;':c=='&'?'&amp;':c}
function o(c){return '<span class=o>'+es(c)+'</span>'}
function ph(h){return h.replace(/<b[^>]*><\/b>/g,'')?h:h+'<span class=ph></span>'}
function sk(){while(i<n&&/\s/.test(s[i]))i++}
function arg(){sk();if(s[i]=='{'){i++;return ph(sq('}'))}return i<n?at():ph('')}
function sq(e){var h='';while(i<n){if(e&&s.startsWith(e,i)){i+=e.length;break}h+=at()}return h}
function at(){var c=s[i++],k=c.charCodeAt(0),w,a,b,d;
if(k>=0xE000&&k<0xF000)return '<b class=m data-i='+(k-0xE000)+'></b>';
if(c=='{')return ph(sq('}'));
if(c=='}'||c=='&'||/\s/.test(c))return '';
if(c=='^'||c=='_'){a=arg();sk();
if((s[i]=='^'||s[i]=='_')&&s[i]!=c){i++;b=arg();if(c=='_'){w=a;a=b;b=w}return '<span class=ss><span>'+a+'</span><span>'+b+'</span></span>'}
return c=='^'?'<sup>'+a+'</sup>':'<sub>'+a+'</sub>'}
if(/[0-9.]/.test(c))return c;
if(/[a-zA-Z]/.test(c))return (c=='d'&&/^[\uE000-\uEFFF]?\{/.test(s.slice(i))?'&thinsp;':'')+'<i>'+c+'</i>';
if(c=='-')return o('−');
if(c=='*')return o('·');
if('+=<>'.indexOf(c)>=0)return o(c);
if(c==',')return ',&thinsp;';
if(c!='\\')return es(c);
w=(/^[a-zA-Z]+/.exec(s.slice(i))||[s[i]||''])[0];i+=w.length;
if(w=='\\'||w=='newline'||w=='cr')return '<br>';
if(/^d?t?frac$/.test(w)){a=arg();b=arg();return '<span class=fr><span>'+a+'</span><span>'+b+'</span></span>'}
if(w=='sqrt'){sk();a='';if(s[i]=='['){i++;a='<sup class=ix>'+ph(sq(']'))+'</sup>'}return '<span class=sq>'+a+'√<span class=rd>'+arg()+'</span></span>'}
if(w=='left'||w=='right'){sk();d=s[i]=='\\'?2:1;
if(s[i]=='.'||w=='left'&&/^\s*\\begin\{/.test(s.slice(i+d))&&(P=1)||w=='right'&&/\\end\{\w*\}\s*\\right\s*$/.test(s.slice(0,i)))i+=d;return ''}
if(w=='begin'){sk();a=s.indexOf('}',i);a=a<0?n:a;w=s.slice(i+1,a);i=a+1;if(w=='array'&&s[i]=='{')i=s.indexOf('}',i)+1||n;
d=P;P=0;a=sq('\\end');sk();if(s[i]=='{')i=s.indexOf('}',i)+1||n;
return '<span class="env'+(d?' p':'')+'">'+a.replace(/(<br>)+$/,'')+'</span>'}
if(w=='end'){sk();if(s[i]=='{')i=s.indexOf('}',i)+1||n;return ''}
if(/^(arc)?(sin|cos|tan|cot|sec|csc)h?$|^(ln|log|lg|exp|lim|max|min|det|gcd)$/.test(w))return '<span class=f>'+w+'</span>';
if(w=='int')return '<span class=big>∫</span>';
if(/^(text|mathrm|textrm|mathit|mathbf|operatorname)$/.test(w))return '<span class=up>'+arg()+'</span>';
if(/^([,;: ]|quad|qquad)$/.test(w))return '&thinsp;';
if(w=='!')return '';
if(SY[w])return SO.indexOf(SY[w])>=0?o(SY[w]):SY[w];
return es(w)}
return sq('')}
